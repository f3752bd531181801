package ru.selnenor.chat.core;

public final class R {
    private R() {}
}
