package dev.xeaf.stolenitemadmin.find;

/**
 * How {@code /find} pages through saved chunks, from config.yml: the chunks loaded per batch and
 * the ticks to wait between batches.
 */
public record FindConfig(int chunkBatchSize, long chunkBatchDelayTicks) {
}
