// Stand-in for the Kingdee Cosmic platform (not the platform's code): a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
