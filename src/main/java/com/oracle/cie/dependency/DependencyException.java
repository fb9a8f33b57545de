/*
 * Checked exception that carries a selection error type, which is UNKNOWN unless a constructor is
 * given one, plus optional details text. getMessage joins the base message and the details, and
 * getDetails prefers the details over the message. Details can only be set through the protected
 * setter, so only subclasses and code in this package can supply them.
 */
package com.oracle.cie.dependency;

public class DependencyException extends Exception {
    private String _details;
    protected SelectionTarget.ErrorType _type = SelectionTarget.ErrorType.UNKNOWN;

    public DependencyException() {
    }

    public DependencyException(SelectionTarget.ErrorType type) {
        _type = type;
    }


    public DependencyException(String message) {
        super(message);
    }

    public DependencyException(String message, SelectionTarget.ErrorType type) {
        super(message);
        _type = type;
    }

    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public DependencyException(Throwable cause) {
        super(cause);
    }

    public DependencyException(Throwable cause, SelectionTarget.ErrorType type) {
        super(cause);
        _type = type;
    }

    public String getDetails() {
        // Falls back to the base message when no details were set; it returns null if neither is
        // present.
        return _details == null ? super.getMessage() : _details;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        // Example: message "A" with details "B" gives "A B"; with a null message it returns the
        // details alone, which may also be null.
        return msg == null ? _details : _details == null ? msg : msg + " " + _details;
    }

    protected void setDetails(String details) {
        _details = details;
    }

    public SelectionTarget.ErrorType getType() {
        return _type;
    }
}
