// Stand-in for the Kingdee Cosmic platform (not the platform's code): gives loggers that hand on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public void error(String msg) {
                logger.error(msg);
            }
        };
    }
}
