package com.evsanix.app;

/** Tipo de uma entrada da playlist, lido do caminho da URL no padrão dos provedores. */
enum ContentKind {
    LIVE, MOVIE, SERIES;

    static ContentKind of(PlaylistParser.Entry entry) {
        if (entry.url.contains("/movie/")) return MOVIE;
        return entry.url.contains("/series/") ? SERIES : LIVE;
    }

    static String label(ContentKind kind) {
        return kind == MOVIE ? "Filme" : kind == SERIES ? "Série" : "Ao vivo";
    }
}
