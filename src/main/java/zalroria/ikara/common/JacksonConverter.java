/*
 * Converts Retrofit bodies to and from JSON through one shared Jackson mapper, writing request
 * bodies as UTF-8.
 */
package zalroria.ikara.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * A {@link retrofit.converter.Converter} which uses Jackson for reading and writing entities.
 */
public class JacksonConverter implements retrofit.converter.Converter {
  private static ObjectMapper mapper =
      new ObjectMapper();

  static {
    // Unknown JSON properties are ignored instead of failing the read, so extra server fields do
    // not break parsing.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override public Object fromBody(TypedInput body, Type type) throws ConversionException {
    JavaType javaType = mapper.getTypeFactory().constructType(type);
    try {
      return mapper.readValue(body.in(), javaType);
    } catch (IOException e) {
      // Read and mapping failures reach Retrofit as a ConversionException.
      throw new ConversionException(e);
    }
  }

  @Override public TypedOutput toBody(Object object) {
    try {
      String json = mapper.writeValueAsString(object);
      return new JsonTypedOutput(json.getBytes("UTF-8"));
    } catch (IOException e) {
      // A serialisation failure is raised as an unchecked AssertionError, because toBody declares
      // no checked exception.
      throw new AssertionError(e);
    }
  }

  private static class JsonTypedOutput implements TypedOutput {
    private final byte[] content;

    JsonTypedOutput(byte[] content) {
      this.content = content;
    }


	@Override
	public String fileName() {
		// A JSON body carries no file name.
		return null;
	}

	@Override
	public String mimeType() {
		return "application/json; charset=UTF-8";
	}

	@Override
	public long length() {
		// The length is the count of encoded UTF-8 bytes, not of characters.
		return content.length;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(content);
	}

  }
}
