/*
 * Interface whose implementers supply one parameterless method returning nothing.
 */
package com.dorrobex.actionrecorder;

public interface Component {

    void startTimer();

}
