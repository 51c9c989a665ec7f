package ir.zendatia.papillon.papillonsmsbank.billing;

import java.util.Set;

/** Told which products the user owns, as the store reports them. */
public interface InventoryListener {
    void onQueryInventoryFinished(boolean success, Set<String> ownedSkus);
}
