/*
 * JAXB bean that holds the submenu attribute of a menu element, read through its getter.
 */
package com.mitavio.deploy.jnlp;

import javax.xml.bind.annotation.XmlAttribute;

class Menu {

    private String submenu;

    @XmlAttribute(name = "submenu")
    public String getSubmenu() {
        return submenu;
    }

    public void setSubmenu(String submenu) {
        this.submenu = submenu;
    }

}
