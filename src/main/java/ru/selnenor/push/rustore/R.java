package ru.selnenor.push.rustore;

public final class R {
    private R() {}
}
