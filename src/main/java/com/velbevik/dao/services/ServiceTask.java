/*
 * Joins the SyncCallback contract and Runnable in one type.
 */
package com.velbevik.dao.services;

public interface ServiceTask extends SyncCallback, Runnable {
}
