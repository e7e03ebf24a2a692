/*
 * JAXB root bean for a jnlp document. It holds the codebase attribute and every resources child,
 * each bound to a Resources. JAXB fills it through the annotated getters and the setters.
 */
package com.mitavio.deploy.jnlp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jnlp")
class JnlpDescription {

    private String codebase;
    /**
     * Starts as an empty list, so a jnlp with no resources element gives an empty list rather than
     * null, unless setResources is passed null.
     */
    private List<Resources> resources = new ArrayList<>();

    @XmlAttribute(name = "codebase")
    public String getCodebase() {
        return codebase;
    }

    @XmlElement(name = "resources")
    public List<Resources> getResources() {
        return resources;
    }

    public void setCodebase(String codebase) {
        this.codebase = codebase;
    }

    public void setResources(List<Resources> resources) {
        this.resources = resources;
    }
}
