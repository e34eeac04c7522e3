package com.chartboost.heliumsdk.impl;

/** The context of bidding shared by the partner proxy manager and the auctions. */
public class BidContext {
}
