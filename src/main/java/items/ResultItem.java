package items;

/**
 * One entry read from stored data. A plain ResultItem is an entry that could not be read;
 * results.OkResult carries the value of one that could.
 */
public class ResultItem {
}
