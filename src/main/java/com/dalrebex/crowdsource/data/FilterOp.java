package com.dalrebex.crowdsource.data;

/**
 * A filter on the data of a dump query, serialized to JSON with the query
 */
public class FilterOp {
}
