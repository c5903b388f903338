/*
 * Plain data holder with public mutable fields and no behavior.
 */
package com.velbevik.model;

/**
 * Booking contact of a POI (ZBOOKINGINFO): phone, website and email.
 */
public class ContactInfo {
    public String phone;
    public String website;
    public String email;
}
