/*
 * Gives a content item's numeric id and whether it is free.
 */
package ru.valvonex.framework.model;

public interface IContent {
    int getId();

    boolean isFree();
}
