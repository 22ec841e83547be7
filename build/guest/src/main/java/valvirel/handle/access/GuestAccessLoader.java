/*
 * Installs one implementation for every access type inside a static initializer, so loading this
 * class wires all accessors in a single step. The first eighteen installs use the Guest subclasses
 * in this package, which cast opaque Object arguments to JDK types and delegate to them. The other
 * seventeen pass instances of the core access classes themselves. Access.checkAllInstalled runs
 * only after the last install, so it sees the complete set.
 */
package valvirel.handle.access;

import valvirel.core.access.Access;
import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.FormatterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.InputStreamAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.access.LocaleAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.access.XMLParserAccess;

/**
 * Declares no members. Its only effect is the static block, which the JVM runs once, when the
 * class is first initialized, so later references to the class do not install anything again.
 */
public final class GuestAccessLoader {

  static {
      // Each install receives a freshly created instance. Every install has to come before the
      // final check; moving an install below that check would make the check run without it.
      MapAccess.install(new GuestMapAccess());
      CollectionsAccess.install(new GuestCollectionsAccess());
      IteratorAccess.install(new GuestIteratorAccess());
      MapEntryAccess.install(new GuestMapEntryAccess());
      InetAddressAccess.install(new GuestInetAddressAccess());
      WriterAccess.install(new GuestWriterAccess());
      PrintWriterAccess.install(new GuestPrintWriterAccess());
      LocaleAccess.install(new GuestLocaleAccess());
      FormatterAccess.install(new GuestFormatterAccess());
      ByteBufferAccess.install(new GuestByteBufferAccess());
      SQLExceptionAccess.install(new GuestSqlExceptionAccess());
      SqlCallableStatementAccess.install(new GuestSqlCallableStatementAccess());
      SqlClobAccess.install(new GuestSqlClobAccess());
      SqlConnectionAccess.install(new GuestSqlConnectionAccess());
      SqlDatabaseMetaDataAccess.install(new GuestSqlDatabaseMetaDataAccess());
      SqlPreparedStatementAccess.install(new GuestSqlPreparedStatementAccess());
      SqlResultSetAccess.install(new GuestSqlResultSetAccess());
      SqlStatementAccess.install(new GuestSqlStatementAccess());
      // From here on the core access classes are created directly rather than through a Guest
      // subclass. These accesses therefore behave exactly as the core class itself defines them.
      SqlDataSourceAccess.install(new SqlDataSourceAccess());
      SqlNClobAccess.install(new SqlNClobAccess());
      SqlXmlAccess.install(new SqlXmlAccess());
      DNSNameServiceAccess.install(new DNSNameServiceAccess());
      ByteWriterAccess.install(new ByteWriterAccess());
      JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
      JspWriterAccess.install(new JspWriterAccess());
      BodyContentAccess.install(new BodyContentAccess());
      CookieAccess.install(new CookieAccess());
      FilterAccess.install(new FilterAccess());
      HttpSessionAccess.install(new HttpSessionAccess());
      JspContextAccess.install(new JspContextAccess());
      ServletAccess.install(new ServletAccess());
      ServletRequestAccess.install(new ServletRequestAccess());
      ServletResponseAccess.install(new ServletResponseAccess());
      InputStreamAccess.install(new InputStreamAccess());
      XMLParserAccess.install(new XMLParserAccess());
      // make sure all accesses are installed now that all guest accesses are installed
      Access.checkAllInstalled();
  }

}
