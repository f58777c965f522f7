package com.selrarel.boneup.android.testing;

/** Testing events listener. */
public interface TestingListener {

  /**
   * Performs certain action after the test is finished.
   */
  void onTestFinished();

  /**
   * Total is the question count. Progress is the 1-based number of the question shown.
   */
  void onProgress(int total, int progress);

}
