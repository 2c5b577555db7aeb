package com.evsanix.app;

import java.time.LocalDate;
import java.time.ZoneId;

final class GameChannels {
    private GameChannels() {}

    /** Hoje no horário de Brasília, no formato yyyy-MM-dd do campo "date" dos jogos. */
    static String day() {
        return LocalDate.now(ZoneId.of("America/Sao_Paulo")).toString();
    }
}
