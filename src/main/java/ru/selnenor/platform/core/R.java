package ru.selnenor.platform.core;

public final class R {
    private R() {}
}
