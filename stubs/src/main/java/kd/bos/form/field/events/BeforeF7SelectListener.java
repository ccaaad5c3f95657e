// Stand-in for the Kingdee Cosmic platform (not the platform's code): listens for a base-data field's F7 list about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent);
}
