/*
 * Writes a .proto file describing DTO classes. The constructor checks its arguments and reads
 * three classpath templates once. generateProtoFileByDTO fills the header template from the
 * package and service names. It then adds one message per class, built from the message and field
 * templates with each field's Java type mapped to a proto type. The text is written to filePath,
 * and an existing file is replaced only when isCoverIfExist is true.
 */
package com.cyvolio.netty.grpcserver.protobuf;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang.StringUtils;

/**
 * 根据DTO生成proto文件
 *
 */
public class GenerateProtoFile {
	
	private String packageName; //包名
	
	private String serviceName; //服务类/文件名名称
	
	private String filePath; //保存目录
	
	private boolean isCoverIfExist = false; //proto文件是否存在情况下是否替换
	
	private String protoHeaderFilePath = "com/cyvolio/netty/grpcserver/protobuf/template/ProtoHeader.proto"; //Proto文件头部模板文件
	
	private String protoMessageFilePath = "com/cyvolio/netty/grpcserver/protobuf/template/ProtoMessage.proto"; //Proto文件消息模板文件
	
	private String protoMessageFieldFilePath = "com/cyvolio/netty/grpcserver/protobuf/template/ProtoMessageField.proto"; //Proto文件重复字段模板文件
	
	/**
	 * Filled once by the constructor from the classpath, with surrounding whitespace trimmed.
	 */
	private final String protoHeaderTmp; //Proto文件头部模板
	
	private final String protoMessageTmp; //Proto文件消息模板
	
	private final String protoMessageFieldTmp; //Proto文件重复字段模板
	

    /**
     * 构造函数
     * 
     * @param filePath 保存文件路径
     * @param packageName 包路径
     * @param serviceName proto文件，服务名称
     */
	public GenerateProtoFile(String filePath, String packageName, String serviceName) throws Exception {
		this(filePath, packageName, serviceName, false);
	}
	
	/**
     * 构造函数
     * 
     * @param filePath 保存文件路径
     * @param packageName 包路径
     * @param serviceName proto文件，服务名称
     * @param isCoverIfExist 如果文件存在是否进行替换
     */
	public GenerateProtoFile(String filePath, String packageName, String serviceName, boolean isCoverIfExist) throws Exception {
		
		// Blank arguments are rejected before any template is read.
		if (StringUtils.isBlank(filePath))
			throw new RuntimeException("filePath为空");
		if (StringUtils.isBlank(packageName))
			throw new RuntimeException("packageName为空");
		if (StringUtils.isBlank(serviceName))
			throw new RuntimeException("serviceName为空");
		
		this.filePath = filePath;
		this.packageName = packageName;
		this.serviceName = serviceName;
		this.isCoverIfExist = isCoverIfExist;
		
		// A template missing from the classpath makes the constructor fail here.
		this.protoHeaderTmp = this.readFile(this.protoHeaderFilePath);
		this.protoMessageTmp = this.readFile(this.protoMessageFilePath);
		this.protoMessageFieldTmp = this.readFile(this.protoMessageFieldFilePath);
	}
	
	
	/**
     * 根据DTO列表生成proto文件
     * 
     * @param classes DTO列表
     */
	public void generateProtoFileByDTO(Class ... classes) throws Exception {
		if (classes == null || classes.length == 0)
			throw new RuntimeException("DTO列表为空");
		
		// The output is the header, then each message, each followed by a blank line using CRLF
		// line endings.
		StringBuilder protoFileSB = new StringBuilder(this.getProtoHeader());
		protoFileSB.append("\r\n\r\n");
		
		for (Class classDTO : classes) {
			String classMessage = this.getProtoMessage(classDTO);
			
			protoFileSB.append(classMessage);
			protoFileSB.append("\r\n\r\n");
		}
		
		this.writeFile(protoFileSB.toString());
	}
	
	
	private String getProtoHeader() throws Exception {
		// With packageName "com.a" and serviceName "Order", the header gets package "com.a.proto",
		// java_package "com.a.protobuf" and java_outer_classname "OrderProto". A blank template is
		// returned unchanged.
		String protoHeader = this.protoHeaderTmp;
		if (StringUtils.isNotBlank(protoHeader)) {
			String packageName = this.packageName + ".proto";
			String javaPackageName = this.packageName + ".protobuf";
			String javaClassName = this.serviceName + "Proto";
			
			protoHeader = protoHeader.replace("{package}", packageName);
			protoHeader = protoHeader.replace("{java_package}", javaPackageName);
			protoHeader = protoHeader.replace("{java_outer_classname}", javaClassName);
		}
		
		return protoHeader;
	}
	
	private String getProtoMessage(Class classDTO) throws Exception {
		String protoMessage = this.protoMessageTmp;
		StringBuilder protoMessageField = new StringBuilder();
		
		// Only fields declared on this class are listed, not inherited ones, and static fields are
		// skipped. Field numbers follow the position among the listed fields, e.g. the third gets 3,
		// so a different order changes the numbers.
		Field[] fields = classDTO.getDeclaredFields();
		if (fields != null && fields.length > 0) {
			String messageField = null;
			String fieldType = null;
			String fieldName = null;
			int index = 0;
			
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				index++;
				
				fieldType = this.getProtoFieldType(field.getType());
				fieldName = field.getName();
				
				messageField = this.protoMessageFieldTmp;
				messageField = messageField.replace("{FieldType}", fieldType);
				messageField = messageField.replace("{FieldName}", fieldName);
				messageField = messageField.replace("{FieldIndex}", index + "");
				
				// Field lines are separated by CRLF and each is indented with a tab.
				if (index != 1)
					protoMessageField.append("\r\n");
				protoMessageField.append("\t");
				protoMessageField.append(messageField);
			}
		}
		
		// The message is named by the class's simple name.
		protoMessage = protoMessage.replace("{MessageName}", classDTO.getSimpleName());
		protoMessage = protoMessage.replace("{MessageField}", protoMessageField.toString());
		
		return protoMessage;
	}
	
	/**
	 * Covers primitive and boxed double, float, int, long and boolean plus String. Any other type,
	 * such as a nested DTO, list or array, yields "UnKnown", which is written into the file as it
	 * is.
	 */
	private String getProtoFieldType(Class<?> type) {
		if (type != null) {
			if (type == double.class || type == Double.class) {
				return "double";
				
			} else if (type == float.class || type == Float.class) {
				return "float";
				
			} else if (type == int.class || type == Integer.class) {
				return "int32";
				
			} else if (type == long.class || type == Long.class) {
				return "int64";
				
			} else if (type == boolean.class || type == Boolean.class) {
				return "bool";
				
			} else if (type == String.class) {
				return "string";
			}
		}
		return "UnKnown";
	}
	
	private String readFile(String filePath) throws Exception {
		// The path is resolved from the root of the class loader, not from this class's package.
		InputStream fis = GenerateProtoFile.class.getClassLoader().getResourceAsStream(filePath);
		byte[] buf = new byte[1024];
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    int len;
	    
	    // collect all bytes first so multi-byte characters are not split between reads
	    while ((len = fis.read(buf)) != -1) {
	      bos.write(buf, 0, len);
	    }
	    fis.close();
	    
		// Bytes are decoded as UTF-8.
		return new String(bos.toByteArray(), "UTF8").trim();
	}
	
	private void writeFile(String content) throws Exception {
		// filePath names the output file itself; a directory there throws FileNotFoundException.
		// An existing file with isCoverIfExist false throws before anything is written.
		File file = new File(this.filePath);
		if (file.isDirectory()) {
			throw new FileNotFoundException();
		} else {
			if(!file.exists()) {
				file.createNewFile();
			} else if (!this.isCoverIfExist) {
				throw new RuntimeException("文件已存在，请确认是否替换");
			}
		}
		
		// Opened without append, so an existing file is truncated.
		FileOutputStream out = new FileOutputStream(file, false);
		// Closing the writer flushes its buffer and closes the stream, also when a write fails.
		try (BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(out, "utf-8"))) {
			writer.write(content);
		}
	}
	
}
