/**
 * The status line drawn at the top of every screen. BluetoothSppServer writes it when a watch
 * connects or leaves; it starts as the app's name and is never null.
 */
public final class StatusHolder {

    public static String status = "Rockola";
}
