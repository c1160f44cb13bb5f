// Stand-in for the IM SDK's CustomerMessageHandler (com.torvinor.bauhinia.db).
package com.torvinor.bauhinia.db;

public class CustomerMessageHandler {
    private static final CustomerMessageHandler instance = new CustomerMessageHandler();

    public static CustomerMessageHandler getInstance() { return instance; }
}
