package ir.zendatia.papillon.papillonsmsbank;

/** Settings holder the older screens create; they keep no state in it. */
public class SettingsStore {
}
