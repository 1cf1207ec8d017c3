/*
 * Foreground service that keeps the process alive with an ongoing, silent notification while the
 * core is on. Static helpers start it with LIGAR, stop it, or start it with FALAR to have the core
 * speak the time, and every start re-enters the foreground state. A static reference to the
 * running instance lets aviso() repaint the notification text from anywhere; it is set on create
 * and cleared on destroy.
 */
package com.fenrelor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Serviço em primeiro plano que mantém o app vivo em segundo plano enquanto o núcleo está ligado,
 * com uma notificação fixa.
 */
public final class PrimeiroPlanoService extends Service {

    static final String ACAO_FALAR = "com.fenrelor.FALAR";
    static final String ACAO_LIGAR = "com.fenrelor.LIGAR";

    private static final String CANAL = "servico";
    /** Recado do núcleo para a notificação. Nulo = texto padrão. */
    private static volatile String aviso;
    private static final int ID_NOTIF = 1;

    /**
     * Null whenever no service is running, meaning there is no notification to repaint.
     */
    private static PrimeiroPlanoService instancia;

    /** Atualiza o recado da notificação e a repinta se o serviço estiver de pé. */
    static void aviso(String texto) {
        // The text is stored even while the service is down, so the next notification built picks
        // it up.
        aviso = texto;
        PrimeiroPlanoService s = instancia;
        if (s != null) {
            try {
                // Posting again under the same id replaces the visible notification; any failure
                // is ignored.
                s.getSystemService(NotificationManager.class).notify(ID_NOTIF, s.construirNotificacao());
            } catch (Throwable ignore) {}
        }
    }

    /** Sobe o serviço em primeiro plano. */
    static void ligar(Context ctx) {
        Intent i = new Intent(ctx, PrimeiroPlanoService.class).setAction(ACAO_LIGAR);
        // startForegroundService requires the service to call startForeground soon after starting,
        // which onStartCommand does on every start.
        ctx.startForegroundService(i);
    }

    /** Encerra o serviço. */
    static void desligar(Context ctx) {
        // Failures while stopping are ignored.
        try { ctx.stopService(new Intent(ctx, PrimeiroPlanoService.class)); }
        catch (Throwable ignore) {}
    }

    /** Pede ao serviço que anuncie a hora agora. */
    static void falarAgora(Context ctx) {
        Intent i = new Intent(ctx, PrimeiroPlanoService.class).setAction(ACAO_FALAR);
        ctx.startForegroundService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the notification goes up, so an aviso arriving from now on repaints it.
        instancia = this;
        criarCanal();
        // Entered here and again on every onStartCommand.
        entrarEmPrimeiroPlano();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        entrarEmPrimeiroPlano();
        // Only FALAR speaks; LIGAR just keeps the service in the foreground.
        if (intent != null && ACAO_FALAR.equals(intent.getAction()))
            Nucleo.get(this).falarAgora();
        // Not sticky: if the system kills the process, the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    private void entrarEmPrimeiroPlano() {
        Notification n = construirNotificacao();
        // Declara o tipo de serviço em primeiro plano na chamada.
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the foreground type is passed in the call; specialUse is the type used
            // here.
            startForeground(ID_NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID_NOTIF, n);
        }
    }

    private void criarCanal() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Returns early when the channel exists, since Android ignores changes to an existing
        // channel's sound and vibration anyway.
        if (nm.getNotificationChannel(CANAL) != null) return;
        // IMPORTANCE_LOW: aparece sem som nem vibração.
        NotificationChannel c = new NotificationChannel(CANAL, getString(R.string.canal_nome),
                NotificationManager.IMPORTANCE_LOW);
        c.setDescription(getString(R.string.canal_descricao));
        c.setShowBadge(false);
        // No sound and no vibration, so repainting on every aviso stays silent.
        c.setSound(null, null);
        c.enableVibration(false);
        nm.createNotificationChannel(c);
    }

    private Notification construirNotificacao() {
        // Tocar na notificação abre a tela principal.
        Intent aberto = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across rebuilds.
        PendingIntent abrir = PendingIntent.getActivity(this, 0, aberto,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A null aviso shows the default text.
        String texto = aviso != null ? aviso : getString(R.string.notif_texto);
        return new Notification.Builder(this, CANAL)
                .setContentTitle(getString(R.string.notif_titulo))
                .setContentText(texto)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentIntent(abrir)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if it still points here, so a newer instance is never dropped.
        if (instancia == this) instancia = null;
        super.onDestroy();
    }

    /**
     * Not bindable; the service is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
