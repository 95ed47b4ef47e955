package ru.jaltador.films;

final class PreparationProgress {
    static int percent(long done, long target) {
        if (target <= 0 || done <= 0) return 0;
        // Floored, so 999 of 1000 reports 99, and 100 appears only once done reaches target.
        double value = done * 100.0 / target;
        // Подготовка не должна продолжаться за 100 %.
        return (int) Math.min(100, Math.floor(value));
    }
}
