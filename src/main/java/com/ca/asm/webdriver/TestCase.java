/*
 * JAXB binding for the script XML: a TestCase root holding an ordered list of selenese elements,
 * each with command, target and value child elements in that order.
 */
package com.ca.asm.webdriver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "selenese"
})
@XmlRootElement(name = "TestCase")
public class TestCase {

    @XmlElement(required = true)
    protected List<TestCase.Selenese> selenese;

    // The list is created on demand, so callers get an empty list rather than null when the XML
    // has no selenese elements. It returns the live list, so changes to it alter this object.
    public List<TestCase.Selenese> getSelenese() {
        if (selenese == null) {
            selenese = new ArrayList<>();
        }
        return this.selenese;
    }

    // Field access lets JAXB fill the fields directly. The setters exist so that placeholder
    // substitution can rewrite target and value after unmarshalling.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "command",
            "target",
            "value"
    })
    public static class Selenese {

        @XmlElement(required = true)
        protected String command;
        @XmlElement(required = true)
        protected String target;
        @XmlElement(required = true)
        protected String value;

        public String getCommand() {
            return command;
        }

        public void setCommand(String value) {
            this.command = value;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String value) {
            this.target = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

}
