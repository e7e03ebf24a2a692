/*
 * JAXB bean for a shortcut entry. desktop and menu map to child elements and online maps to an
 * attribute. Because the annotations sit on the getters, JAXB reads and writes the values through
 * the matching setters.
 */
package com.mitavio.deploy.jnlp;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

class Shortcut {

    private String desktop;
    private Menu menu;
    private String online;

    @XmlElement(name = "desktop")
    public String getDesktop() {
        return desktop;
    }

    @XmlElement(name = "menu")
    public Menu getMenu() {
        return menu;
    }

    @XmlAttribute(name = "online")
    public String getOnline() {
        return online;
    }

    public void setDesktop(String desktop) {
        this.desktop = desktop;
    }

    public void setMenu(Menu menuObject) {
        this.menu = menuObject;
    }

    public void setOnline(String online) {
        this.online = online;
    }

}
