/*
 * Stand-in for the asyncmvp library (message bus between views and model layers), which no
 * registry serves. Written from its callers in this app.
 */
package com.hippoapp.asyncmvp.utils;

/**
 * Marks the class that holds the application's constants.
 */
public interface AsyncMvpPresenterProtocol {
}
