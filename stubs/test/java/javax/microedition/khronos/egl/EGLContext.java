/*
 * GPU stand-in (test class path only): replaces android-all's EGLContext, whose static setup needs
 * the phone's native EGL. getEGL() gives an EGL whose calls succeed with stand-in display, config,
 * context and surface objects; a context's getGL() gives a GL10 object that draws nothing.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
    private static final EGL10 EGL = new StandInEGL();

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();

    /** a context of the stand-in GPU; EGL_NO_CONTEXT is one without GL */
    static final class StandIn extends EGLContext {
        private final GL gl;

        StandIn(boolean withGl) {
            gl = withGl ? (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                    (proxy, method, args) -> method.getName().equals("toString") ? "stand-in GL10" : null) : null;
        }

        @Override
        public GL getGL() {
            return gl;
        }
    }

    private static final class StandInEGL implements EGL10 {
        @Override
        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return new EGLDisplay() {
            };
        }

        @Override
        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            if (majorMinor != null && majorMinor.length >= 2) {
                majorMinor[0] = 1;
                majorMinor[1] = 1;
            }
            return true;
        }

        @Override
        public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
            if (configs != null && configSize > 0) {
                configs[0] = new EGLConfig() {
                };
            }
            // One config is reported whatever the attribute list asks for, where the platform
            // reports only the configs that match.
            numConfig[0] = 1;
            return true;
        }

        @Override
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            // Every config gives 16 for EGL_DEPTH_SIZE and 8 for any other attribute; the platform
            // gives the config's own value and fails on an unknown attribute.
            value[0] = attribute == EGL_DEPTH_SIZE ? 16 : 8;
            return true;
        }

        @Override
        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
            return new StandIn(true);
        }

        @Override
        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
            return new EGLSurface() {
            };
        }

        @Override
        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            // Make-current, swap, destroy and terminate calls all succeed without checking their
            // handles.
            return true;
        }

        @Override
        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        @Override
        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        @Override
        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        @Override
        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    }
}
