// Stands in for Facebook AccountKit's AccountKitError: the error of a failed phone sign-in.
package com.facebook.accountkit;

public class AccountKitError {
    public enum Type {
        INTERNAL_ERROR("Internal error");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
