/*
 * A notification listener used only for the access it grants to active media sessions. Its
 * notification callbacks are empty. When connected, it records itself in a static field, registers
 * a session-change listener under its own component and pushes the current session list to Nucleo.
 * Disconnect and destroy undo that registration. The static helpers let other code check access,
 * open the settings screen, reread sessions, or unbind and rebind the listener.
 */
package com.fenrelor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.List;

/**
 * Ouvinte de notificações; o acesso que ele obtém permite acompanhar as
 * sessões de mídia ativas.
 */
public final class EscutaService extends NotificationListenerService {

    private static final String TAG = "FenreLor";

    /** A instância ligada neste momento, ou null. */
    private static EscutaService viva;

    private MediaSessionManager msm;
    private ComponentName eu;
    private MediaSessionManager.OnActiveSessionsChangedListener ouvinte;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i(TAG, "escuta conectada");
        // The field is only cleared when it still points at this instance, so a newer connection
        // is never erased by an older one.
        viva = this;
        Nucleo n = Nucleo.get(this);
        n.escutaLigada(true);

        eu = new ComponentName(this, EscutaService.class);

        msm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        ouvinte = new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> controllers) {
                // Every change in the set of sessions is forwarded in full to Nucleo.
                n.atualizarSessoes(controllers);
            }
        };

        try {
            msm.addOnActiveSessionsChangedListener(ouvinte, eu);
            // The initial list is pushed right away, because the listener only fires on later
            // changes. getActiveSessions throws if notification access has not been granted, and
            // the catch absorbs that.
            n.atualizarSessoes(msm.getActiveSessions(eu));
        } catch (Throwable t) {
            Log.e(TAG, "nao consegui ler as sessoes de midia", t);
        }
    }

    @Override
    public void onListenerDisconnected() {
        Nucleo.get(this).escutaLigada(false);
        try {
            if (msm != null && ouvinte != null) msm.removeOnActiveSessionsChangedListener(ouvinte);
        } catch (Throwable t) {
        }
        if (viva == this) viva = null;
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        if (viva == this) viva = null;
        Nucleo.get(this).escutaLigada(false);
        try {
            if (msm != null && ouvinte != null) msm.removeOnActiveSessionsChangedListener(ouvinte);
        } catch (Throwable t) {
        }
        super.onDestroy();
    }

    /** Pede ao sistema que desligue a instância viva, sem retirar o acesso. */
    static void desvincular() {
        EscutaService e = viva;
        if (e == null) return;
        try {
            e.requestUnbind();
        } catch (Throwable t) {
            Log.w(TAG, "falha ao desvincular a escuta", t);
        }
    }

    /** Relê as sessões de mídia ativas; falha se o acesso ainda não foi dado. */
    static void reconferir(Context c) {
        try {
            MediaSessionManager m = (MediaSessionManager) c.getSystemService(MEDIA_SESSION_SERVICE);
            ComponentName me = new ComponentName(c, EscutaService.class);
            // This works from any Context without a connected listener, but it still depends on
            // the notification access having been granted.
            Nucleo.get(c).atualizarSessoes(m.getActiveSessions(me));
        } catch (Throwable t) {
            Log.w(TAG, "reconferencia falhou (acesso ainda nao concedido?)");
        }
    }

    /** Pede ao sistema que volte a ligar o ouvinte. */
    static void pedirReligacao(Context c) {
        try {
            // requestRebind is the static NotificationListenerService call. It applies when the
            // system has unbound the listener but access is still granted.
            requestRebind(new ComponentName(c, EscutaService.class));
        } catch (Throwable t) {
            Log.w(TAG, "falha ao pedir religacao", t);
        }
    }

    /** Verdadeiro se esta aplicação consta dos ouvintes de notificações ativos. */
    static boolean temPermissao(Context c) {
        String v = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
        // This is a substring test on the secure setting that lists the enabled listener
        // components.
        return v != null && v.contains(c.getPackageName());
    }

    /** O ecrã onde se concede o acesso às notificações. */
    static Intent telaDePermissao() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
