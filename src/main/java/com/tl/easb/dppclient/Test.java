/*
 * JUnit test that builds a Spring context from the XML files under config/spring. It takes a
 * connection from the context's dataSource bean and calls the flow calculation stored procedure
 * with no arguments. Any exception fails the test.
 */
package com.tl.easb.dppclient;

import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.sql.CallableStatement;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Test {
	static Logger log=Logger.getLogger(DppInvoke.class);
	
	@org.junit.Test
	public void test() {
			// The path is relative, so the test only finds its configuration when run from the
			// directory that contains config/spring.
			ApplicationContext factory = new FileSystemXmlApplicationContext("config/spring/*.xml");
			log.info("hadoop流量计算...开始！");
			long startTime=System.currentTimeMillis();
			CallableStatement proc = null;
			Connection conn = null;
			//流量计算 添加存储过程
			String procName="PKG_HADOOP_ITF.PRO_S_SIM_FLOW";
			try {
				// conn was set to null just above, so this branch always runs and the connection
				// always comes from the Spring data source.
				if(conn == null){
					log.info("根据DBUtils.getConnection()获取的Connection为null");
					// The bean must be a BasicDataSource; otherwise the cast throws, and the catch
					// below turns that into a test failure.
					DataSource dataSource = (BasicDataSource) factory.getBean("dataSource");
					conn=dataSource.getConnection();
				}
				// Uses the JDBC escape syntax for a procedure call with an empty argument list.
				proc = conn.prepareCall("{call "+procName+"()}");
				proc.execute();
	        } catch (Exception s) 
	        {
	            log.error("hadoop流量计算异常：",s);
	            // Rethrowing as AssertionError makes JUnit report a failure, with the original
	            // exception as the cause.
	            throw new AssertionError("hadoop流量计算异常", s);
	        } finally 
	        {
	            // The statement is closed before the connection, and each is closed only if it was
	            // created.
	            if(proc != null) DBUtils.close(proc);
	            if(conn != null) DBUtils.close(conn);
	        }
			log.info("hadoop流量计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
			
	}
}
