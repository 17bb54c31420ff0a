package ru.elnoro.permissions;

public final class R {
    private R() { }
}
