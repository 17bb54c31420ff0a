package ru.elnoro.http_request;

public final class R {
    private R() { }
}
