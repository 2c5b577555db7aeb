/*
 * Builds a vertical TV settings panel from stored preferences and sends every tap to one callback
 * as a string key. The constructor reads "stream_mode", "tv_reduce_motion" and the parental
 * session state to choose labels and the highlighted mode. It then appends a header, three
 * stream-mode radio rows and plain action rows through the add, section and row helpers. Labels
 * reflect state only at construction, so a change shows once the panel is rebuilt.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class TvSettings extends LinearLayout {
    TvSettings(Context c, SharedPreferences p, String version, Consumer<String> action) {
        super(c);
        setOrientation(VERTICAL);
        setPadding(EvsanixUi.dp(c,18), EvsanixUi.dp(c,12), EvsanixUi.dp(c,20), EvsanixUi.dp(c,24));
        setTag("tv_settings");
        add(EvsanixUi.text(c, "Configurações", 25, EvsanixUi.WHITE, true), 2);
        add(EvsanixUi.text(c, "MisticPlay • versão " + version, 11, EvsanixUi.MUTED, false), 18);
        section("Modo de transmissão ao vivo");
        add(EvsanixUi.text(c, "Como o player prioriza canais ao vivo (esportes). Também acessível pelo botão Perfil no player ao vivo.", 11, EvsanixUi.MUTED, false), 10);
        // modes, details and icons are parallel arrays read by the same index i, so their lengths
        // must match or the loop throws on the shorter array.
        String[] modes = {"Estabilidade", "Antispoiler", "Econômico"};
        // With nothing stored, "Estabilidade" is current, so the first row is selected; a stored
        // value matching none of the three leaves every row unselected.
        String current = p.getString("stream_mode", "Estabilidade");
        String[] details = {
                "Prioriza não travar. Recomendado para a maioria dos canais.",
                "Cola na transmissão ao vivo. Você não fica sabendo do gol pelo Twitter antes de ver.",
                "Reduz consumo de dados sem perder o ao vivo. Ideal para redes móveis."
        };
        String[] icons = {"shield", "bolt", "phone"};
        for (int i = 0; i < modes.length; i++) {
            String mode = modes[i];
            boolean selected = mode.equals(current);
            LinearLayout radio = EvsanixUi.row(c);
            radio.setGravity(Gravity.CENTER_VERTICAL);
            radio.setPadding(EvsanixUi.dp(c,12), EvsanixUi.dp(c,8), EvsanixUi.dp(c,12), EvsanixUi.dp(c,8));
            // Only the selected row gets the 0xFF24446C fill; the others use the card colour.
            radio.setBackground(EvsanixUi.round(c, selected ? 0xFF24446C : EvsanixUi.CARD, 8, true));
            radio.addView(new EvsanixUi.Icon(c, icons[i], EvsanixUi.ACCENT), new LayoutParams(EvsanixUi.dp(c,22), EvsanixUi.dp(c,22)));
            LinearLayout labels = EvsanixUi.column(c);
            labels.setPadding(EvsanixUi.dp(c,7),0,EvsanixUi.dp(c,8),0);
            // Index 0 carries the "Padrão" suffix, which agrees with the default read above.
            labels.addView(EvsanixUi.text(c, mode + (i == 0 ? "   Padrão" : ""), 14, EvsanixUi.WHITE, true));
            labels.addView(EvsanixUi.text(c, details[i], 11, EvsanixUi.MUTED, false));
            radio.addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            radio.addView(EvsanixUi.text(c, selected ? "●" : "○", 20, EvsanixUi.WHITE, false));
            // The tag embeds the index, e.g. "tv_settings_mode_1" for Antispoiler.
            radio.setTag("tv_settings_mode_" + i);
            radio.setContentDescription(mode + (selected ? ", selecionado" : "") + ". " + details[i]);
            EvsanixUi.remoteTarget(radio, 8);
            // mode is a per-iteration local, so each row sends its own label, e.g.
            // "mode:Econômico".
            radio.setOnClickListener(v -> action.accept("mode:" + mode));
            LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT, EvsanixUi.dp(c,59));
            rp.bottomMargin = EvsanixUi.dp(c,7); addView(radio, rp);
        }
        section("Controle parental");
        row("Definir PIN", "Crie um PIN de 4 dígitos para bloquear conteúdo adulto", "pin", action);
        // Both title and subtitle flip on the session state, but the key is "adult" either way, so
        // the callback must decide whether to lock or unlock.
        row(ParentalControl.sessionUnlocked(c) ? "Bloquear conteúdo adulto" : "Desbloquear conteúdo adulto",
            ParentalControl.sessionUnlocked(c) ? "Oculta novamente as categorias adultas" : "Informe o PIN para exibir categorias adultas", "adult", action);
        section("Desempenho");
        boolean performance = p.getBoolean("tv_reduce_motion", false);
        // The label shows the stored flag, defaulting to off; the tap only sends "performance".
        row("Modo Desempenho: " + (performance ? "LIGADO" : "desligado"), "Reduz animações, brilhos e transparências — recomendado para TVs mais antigas ou de entrada.", "performance", action);
        section("Dados"); row("Limpar 'Continuar assistindo'", "Apaga o progresso salvo", "continue", action); row("Limpar Favoritos", "Remove todos os favoritos", "favorites", action);
        section("Lista"); row("Trocar / reconectar lista", "Abre a ativação e sua lista", "list", action);
    }
    /**
     * Full width, wrapped height, with the bottom gap converted from dp.
     */
    private void add(View v, int bottom) { LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); p.bottomMargin=EvsanixUi.dp(getContext(),bottom); addView(v,p); }
    /**
     * 13dp top padding separates the heading from the previous block; 9dp sits below it.
     */
    private void section(String title) { TextView t=EvsanixUi.text(getContext(),title,15,EvsanixUi.WHITE,true); t.setPadding(0,EvsanixUi.dp(getContext(),13),0,0); add(t,9); }
    /**
     * Tag and callback key share key, e.g. "favorites" gives tag "tv_settings_favorites" and sends
     * "favorites".
     */
    private void row(String title, String sub, String key, Consumer<String> action) { Context c=getContext(); LinearLayout r=EvsanixUi.column(c); r.setPadding(EvsanixUi.dp(c,13),EvsanixUi.dp(c,9),EvsanixUi.dp(c,13),EvsanixUi.dp(c,9)); r.setBackground(EvsanixUi.round(c,0xFF38347B,7,true)); r.addView(EvsanixUi.text(c,title,13,EvsanixUi.WHITE,true)); r.addView(EvsanixUi.text(c,sub,11,EvsanixUi.MUTED,false)); r.setTag("tv_settings_" + key); r.setContentDescription(title + ". " + sub); EvsanixUi.remoteTarget(r,7); r.setOnClickListener(v->action.accept(key)); add(r,6); }
}
