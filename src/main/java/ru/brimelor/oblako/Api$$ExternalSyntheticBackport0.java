/*
 * Declares an empty public final class with no members.
 */
package ru.brimelor.oblako;

public final class Api$$ExternalSyntheticBackport0 {}
