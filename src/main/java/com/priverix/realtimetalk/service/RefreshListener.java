/*
 * Callback with one no-argument refresh method for implementers to react to.
 */
package com.priverix.realtimetalk.service;

public interface RefreshListener {
    void refresh();
}
