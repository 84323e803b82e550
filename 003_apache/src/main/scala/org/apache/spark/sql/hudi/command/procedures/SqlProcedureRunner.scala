package org.apache.spark.sql.hudi.command.procedures

import org.apache.spark.SparkConf
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import java.util.function.Supplier

/**
 * The start of the project's SQL procedures, which Hudi's CALL table does not hold. It opens a
 * local Spark session with Hudi's SQL extension, runs the SQL statements it is given, then runs one
 * procedure through its companion's builder and prints the rows that come back.
 *
 * Arguments: `[--conf key=value]... [--sql statement]... procedureObject [name=value]...`, where
 * procedureObject is the companion object's class name, e.g.
 * `org.apache.spark.sql.hudi.command.procedures.ShowActiveInstantListProcedure table=t`.
 */
object SqlProcedureRunner {

  def main(args: Array[String]): Unit = {
    var rest = args.toList
    var confs = Seq.empty[(String, String)]
    var statements = Seq.empty[String]
    while (rest.nonEmpty && rest.head.startsWith("--")) {
      rest match {
        case "--conf" :: kv :: tail => confs :+= keyValue(kv); rest = tail
        case "--sql" :: sql :: tail => statements :+= sql; rest = tail
        case option :: _ => throw new IllegalArgumentException(s"Unknown or incomplete option $option")
      }
    }
    if (rest.isEmpty) {
      throw new IllegalArgumentException(
        "Usage: [--conf key=value]... [--sql statement]... procedureObject [name=value]...")
    }
    val spark = openSession(confs)
    try {
      run(spark, statements, rest.head, rest.tail).foreach(row => println(row.mkString("\t")))
    } finally {
      spark.stop()
    }
  }

  /** A local Spark session with Hudi's SQL extension, serializer and catalog, and the given settings. */
  def openSession(confs: Seq[(String, String)]): SparkSession = {
    val conf = new SparkConf().setAppName("hudi-sql-procedure").setIfMissing("spark.master", "local[2]")
      .set("spark.sql.extensions", "org.apache.spark.sql.hudi.HoodieSparkSessionExtension")
      .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .set("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.hudi.catalog.HoodieCatalog")
      .setAll(confs)
    SparkSession.builder().config(conf).getOrCreate()
  }

  /**
   * Runs the statements, printing the rows of each, then the procedure with the name=value
   * arguments, each converted to the type of the procedure's parameter of that name.
   */
  def run(spark: SparkSession, statements: Seq[String], procedureObject: String, args: Seq[String]): Seq[Row] = {
    statements.foreach(sql => spark.sql(sql).collect().foreach(row => println(row.mkString("\t"))))
    val className = if (procedureObject.endsWith("$")) procedureObject else procedureObject + "$"
    val companion = Class.forName(className).getField("MODULE$").get(null)
    val builder = companion.getClass.getMethod("builder").invoke(companion).asInstanceOf[Supplier[ProcedureBuilder]]
    val procedure = builder.get().build
    val values = args.map(keyValue).map { case (name, value) =>
      val parameter = procedure.parameters.find(_.name == name).getOrElse(
        throw new IllegalArgumentException(s"$procedureObject has no parameter $name"))
      name -> convert(value, parameter.dataType)
    }
    procedure.call(HoodieProcedureUtils.buildProcedureArgs(values.toMap))
  }

  private def keyValue(arg: String): (String, String) = arg.indexOf('=') match {
    case -1 => throw new IllegalArgumentException(s"Expected name=value, got $arg")
    case i => (arg.substring(0, i), arg.substring(i + 1))
  }

  private def convert(value: String, dataType: DataType): Any = dataType match {
    case StringType => UTF8String.fromString(value)
    case BooleanType => value.toBoolean
    case IntegerType => value.toInt
    case LongType => value.toLong
    case DoubleType => value.toDouble
    case other => throw new IllegalArgumentException(s"Parameters of type $other are not supported")
  }
}
