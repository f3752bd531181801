/*
 * Declares one method that fills the injected members of a MediaStreamingTestActivity.
 */
package ru.selnenor.debug;

public interface MediaStreamingTestActivity_GeneratedInjector {
  void injectMediaStreamingTestActivity(MediaStreamingTestActivity mediaStreamingTestActivity);
}
