package kd.bos.form.events;

/** Stand-in for the host platform's hyperlink cell listener. */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
