package ir.zendatia.papillon.papillonsmsbank;

/**
 * One announcement of the older version, as Ac_Announcements keeps it in notif_SharedPrefs
 * (notif<id>type, title, message, img, link, notifdate).
 */
public class NotificationItem {

	String type;
	String title;
	String message;
	String img;
	String link;
	String notifDate;

	/** The text a plain list row shows. */
	@Override
	public String toString() {
		return message;
	}
}
