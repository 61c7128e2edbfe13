// Stand-in for Google Fit (play-services-fitness is not served): the answer to a read.
package com.google.android.gms.fitness.result

import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet

class DataReadResponse internal constructor(val status: Status, val dataSets: List<DataSet>, val buckets: List<Bucket>)
