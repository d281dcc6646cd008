/*
 * Picks the update processor for the "os" option. "win32" gets Win32UpdateProcessor, while "linux"
 * and "macosx" get anonymous AbstractUpdateProcessor subclasses whose commit hands the
 * UpdateContext to a new LinuxUpdateCommitter or MacosxUpdateCommitter. Every call builds a fresh
 * processor from the given user agent and options.
 */
package org.eclipse.update.f2.internal.update;

import java.util.Map;

import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.update.linux.LinuxUpdateCommitter;
import org.eclipse.update.f2.internal.update.macosx.MacosxUpdateCommitter;
import org.eclipse.update.f2.internal.update.win32.Win32UpdateProcessor;

/**
 * Chooses the update processor for the "os" option.
 */
public final class UpdateProcessorFactory
{
  private UpdateProcessorFactory()
  {
    // prevent instancing
  }

  public static IUpdateProcessor getProcessor(IUserAgent ua, Map<F2Parameter, String> options)
  {
    String os = options.get(F2Parameter.OS);
    // Comparing on the literal lets a missing option (null) fall through every test to the plain
    // processor at the end, which inherits all its behaviour unchanged.
    if( "win32".equals(os) ) {
      return new Win32UpdateProcessor(ua, options);
    }
    if( "linux".equals(os) ) {
      return new AbstractUpdateProcessor(ua, options) {
        @Override
        protected void commit(UpdateContext ctx) throws Throwable
        {
          new LinuxUpdateCommitter(getUserAgent(), ctx).commit();
        }
      };
    }
    if( "macosx".equals(os) ) {
      return new AbstractUpdateProcessor(ua, options) {
        @Override
        protected void commit(UpdateContext ctx) throws Throwable
        {
          new MacosxUpdateCommitter(getUserAgent(), ctx).commit();
        }
      };
    }
    return new AbstractUpdateProcessor(ua, options) {
    };
  }
}
