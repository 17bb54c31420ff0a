/*
 * Declares an empty public class with no fields or methods.
 */
package ru.elnoro.asusr;

public class DataBindingTriggerClass {
}
