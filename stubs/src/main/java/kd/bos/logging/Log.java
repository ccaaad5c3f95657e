// Stand-in for the Kingdee Cosmic platform (not the platform's code): a logger; LogFactory hands it on to slf4j.
package kd.bos.logging;

public interface Log {

    /**
     * Only error(String) here; the platform's Log also has info and warn.
     */
    void error(String msg);
}
