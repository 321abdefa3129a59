/*
 * Stand-in for the terminal vendor's RFSearchResult (com.evretec.smartposapi.card; no registry
 * serves it): a card found in the contactless field.
 */
package com.evretec.smartposapi.card;

public class RFSearchResult {
}
