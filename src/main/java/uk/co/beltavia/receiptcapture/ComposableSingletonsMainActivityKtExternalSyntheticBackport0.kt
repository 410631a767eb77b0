package uk.co.beltavia.receiptcapture

/**
 * Empty compiler-generated backport holder.
 */
class `ComposableSingletons$MainActivityKt$$ExternalSyntheticBackport0`
