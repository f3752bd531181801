package ru.selnenor.push.core;

public final class R {
    private R() {}
}
