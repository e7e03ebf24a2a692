package com.mitavio.deploy.jnlp;

import javax.xml.bind.annotation.XmlAttribute;

class NativeLib {

    private String href;

    @XmlAttribute
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
