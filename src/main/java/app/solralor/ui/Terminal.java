package app.solralor.ui;

/**
 * Immutable value holding a terminal's company, warehouse, list and box ids, with equality and
 * hashing over all four ids. validate rejects out-of-range ids with IllegalArgumentException.
 */
public final class Terminal {
    public final int boxId;
    public final int companyId;
    public final int listId;
    public final int warehouseId;

    public Terminal(int companyId, int warehouseId, int defaults) {
        // Bit 1 of defaults forces companyId to 1 and bit 2 forces warehouseId to 1; listId
        // becomes -1 and boxId 1. For example (5, 7, 2) gives companyId 5 and warehouseId 1.
        this((defaults & 1) != 0 ? 1 : companyId, (defaults & 2) != 0 ? 1 : warehouseId, -1, 1);
    }

    public Terminal(int companyId, int warehouseId, int listId, int boxId) {
        this.companyId = companyId;
        this.warehouseId = warehouseId;
        this.listId = listId;
        this.boxId = boxId;
    }

    public final void validate() {
        // A zero or negative company, warehouse or box id fails first, before the list is checked.
        if (this.companyId <= 0 || this.warehouseId <= 0 || this.boxId <= 0) {
            throw new IllegalArgumentException("Selecciona empresa, bodega y caja válidas.");
        }
        // listId must lie from -1 through 5: -1 and 5 pass, while -2 and 6 fail.
        if (-1 > this.listId || this.listId >= 6) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Terminal)) {
            return false;
        }
        Terminal terminal = (Terminal) other;
        if (this.companyId != terminal.companyId) {
            return false;
        }
        if (this.warehouseId != terminal.warehouseId) {
            return false;
        }
        if (this.listId != terminal.listId) {
            return false;
        }
        return this.boxId == terminal.boxId;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.boxId) + ((Integer.hashCode(this.listId) + ((Integer.hashCode(this.warehouseId) + (Integer.hashCode(this.companyId) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Terminal(empresa=" + this.companyId + ", bodega=" + this.warehouseId + ", lista=" + this.listId + ", caja=" + this.boxId + ")";
    }
}
