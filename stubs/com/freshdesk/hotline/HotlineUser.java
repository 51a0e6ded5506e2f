// Stands in for Freshdesk Hotline's HotlineUser: the user details sent along with support questions.
package com.freshdesk.hotline;

public class HotlineUser {
    private String name;
    private String email;

    public HotlineUser setName(String name) {
        this.name = name;
        return this;
    }

    public HotlineUser setEmail(String email) {
        this.email = email;
        return this;
    }
}
