package org.apache.spark.sql.hudi

import org.apache.huawei.bucket.HoodieBucketDecision
import org.apache.hudi.DataSourceReadOptions
import org.apache.hudi.common.model.FileSlice
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.util.StringUtils
import org.apache.hudi.config.HoodieIndexConfig
import org.apache.hudi.index.HoodieIndexManager
import org.apache.hudi.index.bucket.BucketIdentifier
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.hudi.DataSkippingUtils.getTargetColNameParts

import scala.collection.JavaConverters.seqAsJavaListConverter

case class BucketDataSkipper(spark: SparkSession, metaClient: HoodieTableMetaClient) extends DataSkipper {

  /**
   * Any failure while reading the index properties gives bucketNum -1, which turns pruning off in
   * eval.
   */
  val (bucketNum: Int, indexKeyFields: Seq[String]) = try {
    val properties = HoodieIndexManager.getIndexPropertiesFromFile(metaClient.getHadoopConf, metaClient.getBasePath).getProps
    var num = properties.getProperty(HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key, "-1").trim.toInt
    // Non-empty simple bucket metadata also forces -1, so pruning is off.
    if (!HoodieBucketDecision.getHoodieSimpleBucketMetaData(metaClient).isEmptyBucketMetadata) {
      num = -1
    }
    // An unset hash field property yields Seq(""), which matches no real column.
    val keyFields = properties.getProperty(HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD.key(), "").trim.split(",")
    (num, keyFields.toSeq)
  } catch {
    case _: Exception => (-1, Seq())
  }

  def getPruneDBucketID(filters: Seq[Expression], indexKeyFields: Seq[String], bucketNum: Int): BucketPruner = {

    def isBucketAttribute(attribute: AttributeReference): Boolean = {
      attribute.references.size == 1 &&
        !SubqueryExpression.hasSubquery(attribute) &&
        indexKeyFields.contains(UnresolvedAttribute(getTargetColNameParts(attribute)).name)
    }

    // yields the bucket key column and the filter value, or (Seq(), null) when the filter cannot prune buckets
    def extractFilterNameAndValue(expression: Expression): (Seq[String], Expression) = {
      expression match {
        case expr@EqualTo(attribute: AttributeReference, _: Literal)
          if isBucketAttribute(attribute) =>
          (Seq(UnresolvedAttribute(getTargetColNameParts(attribute)).name), expr.right)
        case expr@EqualTo(_: Literal, attribute: AttributeReference)
          if isBucketAttribute(attribute) =>
          (Seq(UnresolvedAttribute(getTargetColNameParts(attribute)).name), expr.left)
        // Only a single-key index can use Or, and both sides must reduce to that key, or the whole
        // Or is dropped.
        case expr@Or(left, right) if indexKeyFields.size == 1 =>
          val leftRess = extractFilterNameAndValue(left)
          val rightRess = extractFilterNameAndValue(right)
          if (leftRess._1.size == indexKeyFields.size && rightRess._1.size == indexKeyFields.size) {
            (leftRess._1, Or(leftRess._2, rightRess._2))
          } else {
            (Seq(), null)
          }
        case expr@In(attribute: AttributeReference, _: Seq[Expression])
          if isBucketAttribute(attribute) && indexKeyFields.size == 1 =>
          (Seq(UnresolvedAttribute(getTargetColNameParts(attribute)).name), expr)
        case _ => (Seq(), null)
      }
    }

    // Shapes not recognised here fall back to all buckets, 0 to bucketNum - 1.
    def extractBucketIDFromInORFilter(filter: Expression): BucketPruner = {
      filter match {
        case expr@In(_, _: Seq[Expression]) =>
          BucketPruner(expr.list.map(e => Seq(StringUtils.objToString(e.asInstanceOf[Literal].value)))
            .map(f => BucketIdentifier.getBucketId(f.asJava, bucketNum)))
        case expr@EqualTo(_, _: Literal) =>
          BucketPruner(Seq(BucketIdentifier.getBucketId(Seq(StringUtils.objToString(expr.right.asInstanceOf[Literal].value)).asJava, bucketNum)))
        case expr@EqualTo(_: Literal, _) =>
          BucketPruner(Seq(BucketIdentifier.getBucketId(Seq(StringUtils.objToString(expr.left.asInstanceOf[Literal].value)).asJava, bucketNum)))
        case Or(left, right) =>
          val leftRes = extractBucketIDFromInORFilter(left)
          val rightRes = extractBucketIDFromInORFilter(right)
          // Or takes the union of both sides, with duplicates removed.
          BucketPruner((leftRes.bucketIDs ++ rightRes.bucketIDs).toSet.toSeq)
        case Literal(value, _) =>
          BucketPruner(Seq(BucketIdentifier.getBucketId(Seq(StringUtils.objToString(value)).asJava, bucketNum)))
        case _ => BucketPruner(0 to bucketNum - 1)
      }

    }

    // Equality filters carry a Literal value; Or and In filters carry the expression itself.
    val tuple = filters.map(f => extractFilterNameAndValue(f))
      .filter(tuple => tuple._2 != null).partition(_._2.isInstanceOf[Literal])
    tuple match {
      // No usable filter means every bucket stays.
      case (Seq(), Seq()) => BucketPruner(0 to bucketNum - 1)
      case (candidateEqualFilters: Seq[(Seq[String], Expression)], Seq()) =>
        val names = candidateEqualFilters.flatMap(_._1.iterator).toSet
        // Each key field needs exactly one equality before a single bucket can be hashed.
        if (names.size == indexKeyFields.size && candidateEqualFilters.size == indexKeyFields.size) {
          // Values are ordered by key position, so with keys "a,b", filters b=2 and a=1 hash as
          // ["1","2"].
          val bucketValues = candidateEqualFilters.map(f => (indexKeyFields.indexOf(f._1.mkString(".")), StringUtils.objToString(f._2.asInstanceOf[Literal].value)))
            .sortWith((lt, rt) => lt._1 <= rt._1).map(_._2)
          BucketPruner(Seq(BucketIdentifier.getBucketId(bucketValues.asJava, bucketNum)))
        } else if (names.size == 1 && candidateEqualFilters.size > 1) {
          // pattern like: a = 1 and a = 2
          BucketPruner()
        } else {
          BucketPruner(0 to bucketNum - 1)
        }
      // The bucket sets of all filters are intersected; a IN (1,2) and a = 1 leaves only the
      // bucket of 1.
      case (candidateEqualFilters: Seq[(Seq[String], Expression)], candidateOrInFilters: Seq[(Seq[String], Expression)])
        if (candidateOrInFilters.nonEmpty) =>
        (candidateOrInFilters ++ candidateEqualFilters).map(filter => extractBucketIDFromInORFilter(filter._2))
          .reduce((l, r) => BucketPruner(l.bucketIDs.intersect(r.bucketIDs)))
      case _ => BucketPruner(0 to bucketNum - 1)
    }
  }

  override def eval(filters: Seq[Expression], candidateFiles: Seq[FileSlice]): Seq[FileSlice] = {
    val enable = spark.sessionState.conf.getConfString(
      key = DataSourceReadOptions.ENABLE_BUCKET_PRUNING.key(),
      defaultValue = "true"
    ).toBoolean
    // skip pruning without filters, files, a known bucket number, enabled pruning or with a changed bucket number
    if (!(filters.isEmpty || candidateFiles.isEmpty || bucketNum == -1 || !enable)
      && !HoodieBucketDecision.bucketNumChanged(metaClient)) {
      val bucketResult = getPruneDBucketID(filters, indexKeyFields, bucketNum)
      // A file slice is kept only when the bucket id parsed from its file id is in the pruned set.
      candidateFiles.filter(fileSlice =>
        bucketResult.bucketIDs.contains(
          BucketIdentifier.bucketIdFromFileId(fileSlice.getFileId)))
    } else {
      candidateFiles
    }
  }

}
