/*
 * Common base for the app's checked exceptions. Its four constructors pass a message, a cause or
 * both on to Exception, and each subclass supplies its type name through getName().
 */
package hu.zalroro.macrofarm.model.http.exception;

/**
 * Közös őstípusa a naplózó kivételeknek.
 */
public abstract class AbstractLoggerException extends Exception {

    private static final long serialVersionUID = -1867278254122161301L;

    /**
     * A létrehozott kivétel neve elé kerülő üzenet.
     */
    private static final String	LOG_DEFAULT	= "The following exception was constructed: ";

    public AbstractLoggerException(String msg) {
        super(msg);
    }

    /**
     * getName() is called here, inside the base constructor, so the subclass override runs before
     * the subclass's own fields are set; an override should therefore return a constant.
     */
    public AbstractLoggerException(Exception ex) {
        super(ex);
        StringBuilder msg = new StringBuilder();
        msg.append(LOG_DEFAULT);
        msg.append(this.getName());
    }

    public AbstractLoggerException(){
        StringBuilder msg = new StringBuilder();
        msg.append(LOG_DEFAULT);
        msg.append(this.getName());
    }

    public AbstractLoggerException(String message, Exception ex) {
        super(message, ex);
    }

	/**
	 * A kivétel típusának neve.
	 */
	public abstract String getName();

}
