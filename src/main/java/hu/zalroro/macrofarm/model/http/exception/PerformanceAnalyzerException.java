/*
 * Checked exception with no state of its own: each constructor passes straight to the matching
 * AbstractLoggerException constructor, and getName returns a fixed literal.
 */
package hu.zalroro.macrofarm.model.http.exception;

public class PerformanceAnalyzerException  extends AbstractLoggerException {

    private static final long serialVersionUID = -6142149271779400081L;

    public PerformanceAnalyzerException(String msg) {
        super(msg);
    }

    public PerformanceAnalyzerException() {
        super();
    }

    public PerformanceAnalyzerException(Exception ex) {
        super(ex);
    }

    public PerformanceAnalyzerException(String message, Exception ex) {
        super(message, ex);
    }

    @Override
    public String getName() {
        // A literal needs no instance fields, so the value is already correct when the base
        // constructor calls this method.
        return "PerformanceAnalyzerException";
    }

}
