package org.elvilio.taxes.model

/**
 * Constant names are the serialized form inside Tax; renaming one breaks stored data.
 */
enum class TaxCalculationMode {
    NONE, // no taxes
    BUY,  // taxes on buying
    SELL, // taxes on selling
    BOTH, // taxes on buying and selling
    GAIN  // taxes on profit
}
