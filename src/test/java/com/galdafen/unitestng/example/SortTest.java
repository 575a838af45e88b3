/*
 * Example suite configured from a group properties file under src/test/example.
 */
package com.galdafen.unitestng.example;

import java.io.IOException;

import com.galdafen.unitestng.UniTestNG;

public class SortTest extends UniTestNG {
  public SortTest() throws IOException {
    init("src/test/example/group.properties");
  }
}
