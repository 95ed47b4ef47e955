package ru.jaltador.films;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host setting: the framework's APK signature check maps the file into a DirectByteBuffer, which a
 * class outside java.base cannot build on this JVM; the host reads the same bytes instead. Applied
 * to every run through robolectric.properties.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedApkShadow {
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(size);
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        // The descriptor belongs to the caller, so the channel is left open.
        FileInputStream input = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd"));
        while (bytes.hasRemaining() && input.getChannel().read(bytes, position + bytes.position()) >= 0) {}
        bytes.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader()).getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, bytes);
    }
}
