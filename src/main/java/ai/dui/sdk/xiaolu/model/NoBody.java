package ai.dui.sdk.xiaolu.model;

/**
 * The value of a reply that carries no data.
 */
public class NoBody {
}
