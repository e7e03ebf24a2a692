/*
 * JAXB bean for one resources element of a JNLP. It holds the optional os attribute, and the
 * annotated getters bind the jar and nativelib children into two separate lists, so the reader can
 * tell plain jars from native-library jars.
 */
package com.mitavio.deploy.jnlp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

class Resources {

    /**
     * Stays null when the element has no os attribute, as in a resources block shared by every
     * platform.
     */
    private String os;
    private List<Jar> jars = new ArrayList<>();
    private List<NativeLib> nativeLibs = new ArrayList<>();

    @XmlAttribute(name = "os")
    public String getOs() {
        return os;
    }

    @XmlElement(name = "jar")
    public List<Jar> getJars() {
        return jars;
    }

    @XmlElement(name = "nativelib")
    public List<NativeLib> getNativeLibs() {
        return nativeLibs;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setJars(List<Jar> jars) {
        this.jars = jars;
    }

    public void setNativeLibs(List<NativeLib> nativeLibs) {
        this.nativeLibs = nativeLibs;
    }
}
