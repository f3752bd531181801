package ru.selnenor.call.core;

public final class R {
    private R() {}
}
